/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry here serves. Written from
 * the calls that SipEngine makes, not from the SDK: only those members exist. One SIP dialog,
 * signalling only: the SDP it offers and answers describes media that is never sent.
 */
package org.linphone.core;

/** An audio call: its dialog, its state and the user's controls on it. */
public class Call {
    /** The states SipEngine maps onto its own; the stand-in reports the ones its signalling reaches. */
    public enum State {
        Idle, IncomingReceived, PushIncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, IncomingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, Resuming,
        PausedByRemote, Updating, UpdatedByRemote, Error, End, Released
    }

    public enum Dir { Outgoing, Incoming }

    final Core core;
    final Dir dir;
    final String callId;
    final String localTag = SipMessage.token();
    String remoteTag;
    /** Our own URI (From of our requests) and the other side's. */
    final String localUri;
    final String remoteUri;
    /** Where in-dialog requests go: the other side's Contact once known. */
    String remoteTarget;
    Core.Link link;
    /** The dialog-creating INVITE: ours for an outgoing call, theirs for an incoming one. */
    SipMessage invite;
    int localCseq = 1;
    int remoteCseq;
    boolean answered;
    /** An incoming call's answer was acknowledged. */
    boolean confirmed;
    boolean ended;
    private boolean micMuted;
    private ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, "");

    Call(Core core, Dir dir, String callId, String localUri, String remoteUri) {
        this.core = core;
        this.dir = dir;
        this.callId = callId;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.remoteTarget = remoteUri;
    }

    /** Answers a ringing incoming call; Connected follows its ACK. */
    public int accept() {
        synchronized (core.lock) {
            if (dir != Dir.Incoming || answered || ended) return -1;
            answered = true;
            core.reply(this, invite, 200, "OK", core.sdp(link, "sendrecv"));
            return 0;
        }
    }

    /** Refuses a ringing incoming call: 486 for Busy, 603 otherwise. */
    public int decline(Reason reason) {
        synchronized (core.lock) {
            if (dir != Dir.Incoming || answered || ended) return terminate();
            if (reason == Reason.Busy) core.reply(this, invite, 486, "Busy Here", null);
            else core.reply(this, invite, 603, "Decline", null);
            core.end(this);
            return 0;
        }
    }

    /** CANCEL before an outgoing call is answered, 603 for a ringing incoming one, BYE after. */
    public int terminate() {
        synchronized (core.lock) {
            if (ended) return -1;
            if (answered) core.sendInDialog(this, "BYE", null);
            else if (dir == Dir.Outgoing) core.cancel(this);
            else core.reply(this, invite, 603, "Decline", null);
            core.end(this);
            return 0;
        }
    }

    /** Holds the call with a sendonly re-INVITE. */
    public int pause() {
        synchronized (core.lock) {
            return core.reInvite(this, "sendonly", State.Pausing, State.Paused);
        }
    }

    /** Takes the call off hold with a sendrecv re-INVITE. */
    public int resume() {
        synchronized (core.lock) {
            return core.reInvite(this, "sendrecv", State.Resuming, State.StreamsRunning);
        }
    }

    public void setMicrophoneMuted(boolean muted) { micMuted = muted; }

    /** Sends the digit in a SIP INFO (application/dtmf-relay). */
    public void sendDtmf(char digit) {
        synchronized (core.lock) {
            if (answered && !ended) {
                core.sendInDialog(this, "INFO", "Signal=" + digit + "\r\nDuration=250\r\n");
            }
        }
    }

    public String getRemoteAddressAsString() { return remoteUri; }

    public Dir getDir() { return dir; }

    public ErrorInfo getErrorInfo() { return errorInfo; }

    void setErrorInfo(ErrorInfo info) { errorInfo = info; }
}
