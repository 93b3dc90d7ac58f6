package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Values other SDKs hand over (IxreZa.setSDKVersionWithValue), one bean per key.
 */
public class ThirdInfoBean {
    @SerializedName("cuf")
    public String mCustomerUniqueFlag;

    @SerializedName("tc")
    public List<ThirdContentBean> mThirdContent;

    @Override
    public String toString() {
        return "ThirdInfoBean [CustomerUniqueFlag=" + mCustomerUniqueFlag + ", ThirdContent=" + mThirdContent + "]";
    }
}
