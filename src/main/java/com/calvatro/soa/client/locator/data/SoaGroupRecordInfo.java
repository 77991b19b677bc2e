/*
 * Records which group type was applied and when, kept as JSON at a node read through ZkClient. The
 * deprecated getInstance reads the node's raw bytes and decodes them as UTF-8 JSON. When parsing
 * fails, it falls back to the client's own readData for the same path.
 */
package com.calvatro.soa.client.locator.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calvatro.zk.client.ZkClient;

import java.io.Serializable;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoaGroupRecordInfo implements Serializable {

    private static final long serialVersionUID = 1L;


    private static final Logger logger = LoggerFactory.getLogger(SoaGroupRecordInfo.class);

    private static final String DEFAULT_CHARESET = "UTF8";

    /**
     * With this fastjson feature the date is written in fastjson's date format rather than as
     * epoch milliseconds.
     */
    @JSONField(serialzeFeatures = SerializerFeature.WriteDateUseDateFormat)
    private Date createTime;

    private SoaGroupType soaGroupType;

    /**
     * Leaves both fields null; JSON parsing needs a no-argument constructor to create the object
     * before filling it.
     */
    public SoaGroupRecordInfo() {

    }

    public SoaGroupRecordInfo(SoaGroupType soaGroupType) {
        this.createTime = new Date();
        this.soaGroupType = soaGroupType;
    }

    public SoaGroupRecordInfo(Date createTime, SoaGroupType soaGroupType) {
        this.createTime = createTime;
        this.soaGroupType = soaGroupType;
    }

    /**
     * Synchronized on the class, so concurrent reads through this method run one at a time.
     */
    @Deprecated
    public static synchronized com.calvatro.soa.client.locator.data.SoaGroupRecordInfo getInstance(String campPath, ZkClient _zkClient) {
        String str = null;
        com.calvatro.soa.client.locator.data.SoaGroupRecordInfo result = null;
        byte[] bytes;
        try {
            bytes = _zkClient.readRawData(campPath, true);
            // A null or empty node yields null instead of an object with null fields.
            if (bytes == null || bytes.length <= 0) {
                return null;
            }
            try {
                str = new String(bytes, DEFAULT_CHARESET);
                result = JSON.parseObject(str, com.calvatro.soa.client.locator.data.SoaGroupRecordInfo.class);
            } catch (Exception e) {
                logger.error("convert {} to SoaGroupRecordInfo error", str, e);
                // When decoding or parsing fails, the error is logged and the result of readData
                // for the same path is returned instead.
                result = _zkClient.readData(campPath);
            }
            return result;
        } catch (Exception e) {
            logger.error("get SoaGroupRecordInfo from path:{} error", campPath, e);
            // Read failures from the client are logged with the path and rethrown to the caller.
            throw e;
        }
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public SoaGroupType getSoaGroupType() {
        return soaGroupType;
    }

    public void setSoaGroupType(SoaGroupType soaGroupType) {
        this.soaGroupType = soaGroupType;
    }

    @Override
    public String toString() {
        return "SoaGroupRecordInfo{" +
                "createTime=" + createTime +
                ", soaGroupType=" + soaGroupType +
                '}';
    }
}
