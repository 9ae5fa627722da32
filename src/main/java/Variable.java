/**
 * A script variable, declared by the script command '7' and kept in GameScreen.eventQueue.
 */
public final class Variable {
    String name;
    int value;
}
