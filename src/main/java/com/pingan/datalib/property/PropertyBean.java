/*
 * Holds the part of the configuration response that the SDK reads: on/off switches, plus
 * comma-separated lists of pages and events to skip.
 */
package com.pingan.datalib.property;

/**
 * 配置接口返回的内容（appConfig），只保留SDK读取的开关和不采集列表
 */
public class PropertyBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * A switch that is not set stays 0, which AppUtil.parstBool treats as off; only 1 turns it
         * on.
         */
        private int isCollect;      // 1：采集并上传
        private int isPadOpen;      // 1：同时转发到天眼
        private int isAuto;         // 1：记录自动埋点（页面、点击）
        private String pageID;      // 不采集的页面，逗号分隔
        private String eventID;     // 不采集的事件，逗号分隔

        public int getIsCollect() {
            return isCollect;
        }

        public int getIsPadOpen() {
            return isPadOpen;
        }

        public int getIsAuto() {
            return isAuto;
        }

        public String getPageID() {
            return pageID;
        }

        public String getEventID() {
            return eventID;
        }
    }
}
