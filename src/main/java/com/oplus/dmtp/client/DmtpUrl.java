/*
 * Holds an immutable topic and business pair with a universal-or-local flag, rejects null parts
 * when built, and renders them as a scope-prefixed, colon-separated string.
 */
package com.oplus.dmtp.client;

/**
 * A url for the DMTP client.
 *
 */
public final class DmtpUrl {
    private static final String TAG = "DmtpUrl";
    private final String mTopic;
    private final String mBusiness;
    private final boolean mUniversal;

    /**
     * Both strings must be non-null, but empty strings pass the check.
     */
    public DmtpUrl(boolean universal, String topic, String business) {
        if (topic == null || business == null) {
            throw new IllegalArgumentException("topic or business is null");
        }
        mUniversal = universal;
        mTopic = topic;
        mBusiness = business;
    }

    @Override
    public String toString() {
        // For example, universal true with topic "a" and business "b" gives "universal:a:b", while
        // false gives "local:a:b".
        if (mUniversal) {
            return new StringBuilder("universal:").append(mTopic).append(":").append(mBusiness).toString();
        } else {
            return new StringBuilder("local:").append(mTopic).append(":").append(mBusiness).toString();
        }
    }

    public String getBusiness() {
        return mBusiness;
    }

    public String getTopic() {
        return mTopic;
    }

    public boolean isUniversal() {
        return mUniversal;
    }
}
