/*
 * Records, per domain, what reaches it from the message layer, and lets a test read that record
 * back. The tests run it inside a domain's own class loader, so the static list belongs to that
 * domain only. recordPublished hooks published events, and onMessage takes executed messages. Both
 * append "source|topic|tag|body|user" strings to the shared list, which seen() copies out. The
 * other helpers report domain names, tokens and the session user as seen from inside the domain.
 */
package dravedor.os.test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calvito.mq.MQMessage;
import com.calvito.mq.MQPublishEvent;
import com.calvito.tools.message.MessageHelper;
import com.calvito.tools.message.MessageListener;

import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.security.UserSession;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.DravedorOSUtils;

/**
 * Runs inside a TestDomain (through TestDomain.call): records what reaches the domain as
 * "source|topic|tag|body|user" (MQPublishEvents and, as a MessageListener, /os/mq/execute calls).
 */
public class InDomain implements MessageListener {
    /**
     * A copy-on-write list lets listener threads append while a test thread copies the list
     * through seen().
     */
    private static final List<String> seen = new CopyOnWriteArrayList<>();

    public static void recordPublished() {
        // Each call adds another listener, so calling this twice records every published event
        // twice.
        ApplicationEventHelper.addApplicationListener(new ApplicationListener<MQPublishEvent>() {
            @Override
            public void onApplicationEvent(MQPublishEvent event) {
                MQMessage m = event.getMessage();
                // String.join writes a null part as "null": source "s", topic "t", tag "g", body
                // "b" and no session give "s|t|g|b|null".
                seen.add(String.join("|", m.getSource(), m.getTopic(), m.getTag(), m.getBody(), user()));
            }
        });
    }

    @Override
    public void onMessage(String topic, String tag, String body) {
        // "execute" fills the source slot, so these entries can be told apart from published ones.
        seen.add(String.join("|", "execute", topic, tag, body, user()));
    }

    public static List<String> seen() {
        // Returns a snapshot, so the caller can neither change the record nor see later additions.
        return new ArrayList<>(seen);
    }

    public static void multicast(String topic, String tag, String body) {
        MessageHelper.multicastMessage(topic, tag, body);
    }

    /** "all=name:label:master,... master=... current=..." as DomainUtils answers */
    public static String domains() {
        StringBuilder all = new StringBuilder();
        // Sorting the descriptions keeps the order stable. The separator is skipped while the
        // builder is still empty, so two domains join as "x,y".
        DomainUtils.getAllDomain().stream().map(InDomain::describe).sorted().forEach(d -> all.append(all.length() == 0 ? "" : ",").append(d));
        return "all=" + all + " master=" + describe(DomainUtils.getMasterDomain()) + " current=" + describe(DomainUtils.getCurrentDomain());
    }

    public static String accessToken() {
        return DomainUtils.getCurrentDomain().getAccessToken();
    }

    public static String token(String userId) {
        return DravedorOSUtils.generateToken(userId);
    }

    private static String describe(DomainInfo domain) {
        // A missing domain gives null, which the concatenation above prints as "null".
        return domain == null ? null : domain.getName() + ":" + domain.getLabel() + ":" + domain.isMaster();
    }

    static String user() {
        return UserSession.current() == null ? null : UserSession.current().getUserId();
    }
}
