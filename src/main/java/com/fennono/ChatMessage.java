/*
 * One chat message: role and content, with an optional image data URL, reasoning text and tool
 * records.
 */
package com.fennono;

import java.util.List;

// 一条聊天消息；image 为 data URL 或 null，tools 为该条回复执行过的命令记录或 null。
class ChatMessage {
    String role, content, image, thinking;
    List<ToolRecord> tools;

    ChatMessage(String role, String content, String image, String thinking, List<ToolRecord> tools) {
        this.role = role;
        this.content = content;
        this.image = image;
        this.thinking = thinking;
        this.tools = tools;
    }
}
