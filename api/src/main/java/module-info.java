/**
 * Exports the API packages. The transitive requires let readers see types such as Duration used in
 * the signatures.
 */
module com.e1c.g5rt.appliedobjects.httpclient.api
{
    requires transitive com.e1c.g5rt.common;
    requires transitive org.threeten.bp;
    requires com.e1c.g5rt.appliedobjects.security.runtime;

    exports com.e1c.g5rt.appliedobjects.httpclient.api;
    exports com.e1c.g5rt.appliedobjects.httpclient.common.types;
}
