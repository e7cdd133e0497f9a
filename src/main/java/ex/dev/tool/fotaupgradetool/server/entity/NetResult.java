package ex.dev.tool.fotaupgradetool.server.entity;

/**
 * The "result" of every response, and the whole body of v1/os/current and v1/os/installInfo.
 * Nothing reads its fields, so none are mapped.
 */
public class NetResult {
}
