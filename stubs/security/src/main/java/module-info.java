/**
 * Stand-in for the platform's security module, which no registry serves.
 */
module com.e1c.g5rt.appliedobjects.security.runtime
{
    exports com.e1c.g5rt.appliedobjects.security.runtime;
}
