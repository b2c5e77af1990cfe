package com.Jalvilio.video;

/**
 * DES 加解密 (MyVideoDec 只保留了一个未使用的字段, 没有调用任何成员)
 */
public class DesSecurity {
}
