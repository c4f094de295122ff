/*
 * Enumerates the grid item types, including Chinese-named category values.
 */
package cn.selnelin.entity;

public enum MainGridType {
    list, hytxl, tid, url, soft, phone, piclist, weibo,
    operator, mix, 社交, 影音, 资讯, 系统, 其他}
