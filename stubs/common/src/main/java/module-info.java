/**
 * Stand-in for the platform's shared packages, which no registry serves.
 */
module com.e1c.g5rt.common
{
    exports com.e1c.g5.rt.http;
    exports com.e1c.g5rt.exceptions.common;
    exports com.e1c.g5rt.types.vals;
    exports com.e1c.g5rt.utils.common;
    exports com.e1c.g5rt.utils.common.io;
}
