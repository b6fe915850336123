// Stand-in for the host platform (not the real platform): the base of scheduled tasks; the host runner calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.MessageHandler;
import kd.host.Host;

public abstract class AbstractTask {
    private final MessageHandler messageHandler = new MessageHandler();

    public abstract void execute(RequestContext ctx, Map<String, Object> params);

    public void feedbackCustomdata(Map<String, Object> data) {
        Host.print("[task] feedbackCustomdata " + Host.text(data));
    }

    /**
     * Only prints; data is dropped and no progress reaches the scheduler.
     */
    public void feedbackProgress(int percent, String desc, Object data) {
        Host.print("[task] feedbackProgress " + percent + " " + desc);
    }

    public MessageHandler getMessageHandle() {
        return messageHandler;
    }
}
