package app.bridge;

/** What a bridge is created for: the activity whose page receives the bridge's messages. */
public interface BridgeHost {
}
