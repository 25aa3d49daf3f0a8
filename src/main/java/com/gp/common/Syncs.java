/*
 * Enum vocabularies for data synchronisation: the traced change type, the stage sequences of push
 * and pull jobs, message processing state, and where a synchronisation comes from.
 */
package com.gp.common;

public class Syncs {
    public static enum TraceOp {CREATE, UPDATE, DELETE, UNKNOWN}
    public static enum PushState {PENDING, PUSHING, SENT, PUSHED, PARSED, SYNCED, FAILED, UNKNOWN}
    public static enum PullState {PENDING, PULLING, PULLED, PARSED, SYNCED, FAILED, UNKNOWN}
    public static enum MessageState {PENDING, PROCESSED, FAILED}

    public static enum SyncOrigin {
        EXTERN,  // 外部输入数据同步
        INTERN,  // 内部输入数据同步
        GLOBAL,  // 局域网多节点同步
        CENTER,  // 通过中心分发同步
        NODE;    // 节点间同步
    }
}
