/*
 * Stand-in for the Alcatel tracer manager, written from its callers in this
 * project: every thread shares one Tracer.
 */
package alcatel.tess.hometop.gateways.tracer;

public class TracerManager {

    private static final Tracer TRACER = new Tracer();

    public static Tracer getThreadTracer() {
        return TRACER;
    }
}
