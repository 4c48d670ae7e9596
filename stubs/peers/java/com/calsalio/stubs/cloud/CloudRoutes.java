package com.calsalio.stubs.cloud;

/**
 * The endpoints of one area of the stand-in cloud; CloudServer.AREAS lists one per area.
 */
public interface CloudRoutes {

    /** Adds the area's endpoints with cloud.route(path, handler). */
    void register(CloudServer cloud);

    /** Answers one request: the envelope's data, or a CloudError for a non-zero code. */
    interface Handler {
        Object handle(CloudRequest request);
    }
}
