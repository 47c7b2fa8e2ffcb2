// Small stand-in for the media engine's HTTP data source factory.
package datasource;

/** Makes the engine's HTTP data sources. */
public final class DataSourceFactory {
    private DataSourceFactory() {
    }

    /** Settings of the data sources to make. */
    public static final class Builder {
        private String userAgent;

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public String getUserAgent() {
            return userAgent;
        }
    }
}
