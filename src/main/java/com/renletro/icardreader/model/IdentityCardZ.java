package com.renletro.icardreader.model;

/**
 * Describttion:身份证信息实体类
 */

public class IdentityCardZ {

    public byte[] originalBytes;

    public String originalString;

    //姓名
    public String name;

    //性别
    public String sex;

    //民族
    public String ethnicity;

    //生日
    public String birth;

    //住址
    public String address;

    //身份证号码
    public String cardNo;

    //签发机关
    public String authority;

    //有效期限
    public String period;

    //头像
    public byte[] avatar;

    public int resCode;
}
