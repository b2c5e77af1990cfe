package com.jalvilio.views.answerquestion;

/**
 * 最新问答/搜索列表中的一个问题：与 com.jalvilio.questions.Question 是同一个JSON对象。
 */
public class AqBean extends com.jalvilio.questions.Question {
}
