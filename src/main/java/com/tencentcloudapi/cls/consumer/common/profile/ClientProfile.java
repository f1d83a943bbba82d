package com.tencentcloudapi.cls.consumer.common.profile;

/**
 * Settings of a client: its HTTP profile and the javax.crypto Mac algorithm that signs requests.
 */
public class ClientProfile {

    private HttpProfile httpProfile = new HttpProfile();

    private String signMethod = "HmacSHA256";

    public HttpProfile getHttpProfile() {
        return httpProfile;
    }

    public void setHttpProfile(HttpProfile httpProfile) {
        this.httpProfile = httpProfile;
    }

    public String getSignMethod() {
        return signMethod;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }
}
