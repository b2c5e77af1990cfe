package com.jalvilio.views.publish;

/**
 * 发布按钮的实体；UIPublishActivity 只声明了这个类型的字段。
 */
public class PulishBtnBean {
}
