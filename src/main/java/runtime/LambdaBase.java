package runtime;

/** Base of the function objects that LazyValue keeps as its initializer. */
public abstract class LambdaBase {
}
