package com.ixreza.urlcollect;

final class HttpReqCollectorHolder {
    static final HttpReqCollector INSTANCE = new HttpReqCollector((byte) 0);
}
