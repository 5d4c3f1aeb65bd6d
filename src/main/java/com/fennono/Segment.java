/*
 * Mutable record for one piece of parsed markdown, either plain text or a fenced code block.
 */
package com.fennono;

// markdown 解析出的有序文本片段。
class Segment {
    boolean isCode;        // true = fenced code 块
    String lang;           // fenced 代码块的语言标识（仅 isCode 使用）
    String text;           // 文本/代码的原始内容（不含 fence 标记）
    boolean closed;        // fenced 代码块是否已收到结束 ``` 栅栏；流式解析下结束栅栏未到前为 false
}
