/*
 * Callbacks a streamed chat reply is reported through: two kinds of text delta plus separate done,
 * error and cancel signals.
 */
package com.fennono;

// 流式聊天回调：增量文本、推理流、结束、错误、取消。
interface StreamCallback {
    void onChunk(String delta);       // 增量文本
    void onReasoningChunk(String delta);// 推理过程（思考）增量
    void onDone();                    // 结束
    void onError(String message);     // 服务端错误或失败
    void onCancelled();               // 用户主动取消，非错误
}
