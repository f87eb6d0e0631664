package androidx.emoji2.text;

public class t_2 {
    // Channel role: g is the bridge that a player, recorder or discovery session reports through.
    public Object g;
}
