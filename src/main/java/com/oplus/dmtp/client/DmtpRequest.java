/*
 * Holds an immutable request, filled through the nested Builder. Its setters may run in any order,
 * and build copies their values into final fields.
 */
package com.oplus.dmtp.client;

/**
 * A request to a DMTP url: msgId is the business id the receiver dispatches on, rely asks for a
 * reply.
 */
public final class DmtpRequest {
    final DmtpUrl mUrl;
    final int mMsgId;
    final byte[] mBody;
    final boolean mRely;

    private DmtpRequest(Builder builder) {
        mUrl = builder.mUrl;
        mMsgId = builder.mMsgId;
        // A null body becomes an empty array, so readers of mBody need no null check. A non-null
        // array is kept as given.
        mBody = builder.mBody == null ? new byte[0] : builder.mBody;
        mRely = builder.mRely;
    }

    public DmtpUrl url() {
        return mUrl;
    }

    public static final class Builder {
        private DmtpUrl mUrl;
        private int mMsgId;
        private byte[] mBody;
        private boolean mRely;

        public Builder setUrl(DmtpUrl url) {
            mUrl = url;
            return this;
        }

        public Builder setMsgId(int msgId) {
            mMsgId = msgId;
            return this;
        }

        public Builder setBody(byte[] body) {
            mBody = body;
            return this;
        }

        public Builder setRely(boolean rely) {
            mRely = rely;
            return this;
        }

        public DmtpRequest build() {
            return new DmtpRequest(this);
        }
    }
}
