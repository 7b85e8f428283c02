/**
 * Stand-in for the platform's stream module, which no registry serves.
 */
module com.e1c.g5rt.appliedobjects.stream.runtime
{
    exports com.e1c.g5rt.appliedobjects.stream.runtime;
    exports com.e1c.g5rt.appliedobjects.stream.runtime.util;
}
