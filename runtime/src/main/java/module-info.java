/**
 * The runtime module exports only the top-level httpclient package and keeps its internal packages
 * hidden. It reads Apache HttpClient 5 with its Windows extension, and requires the API module
 * transitively.
 */
module com.e1c.g5rt.appliedobjects.httpclient.runtime
{
    requires com.e1c.annotations;
    requires transitive com.e1c.g5rt.appliedobjects.httpclient.api;
    requires com.e1c.g5rt.appliedobjects.stream.runtime;
    requires com.e1c.g5rt.appliedobjects.security.runtime;
    requires org.apache.httpcomponents.client5.httpclient5;
    requires org.apache.httpcomponents.core5.httpcore5;
    requires org.apache.httpcomponents.client5.httpclient5.win;
    requires org.slf4j;
    requires streamsupport;

    exports com.e1c.g5rt.appliedobjects.httpclient;
}
