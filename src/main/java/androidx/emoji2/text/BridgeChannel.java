package androidx.emoji2.text;

public class BridgeChannel {
    // The bridge that a player, recorder or discovery session reports through.
    public Object bridge;
}
