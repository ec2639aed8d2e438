/**
 * A change of screen through the loading state 21. It shows the loading bar, loads the next
 * screen (or a named script) once state 21 asks for it, and clears the canvas's loading flag,
 * upon which state 21 enters the next state.
 */
public final class Transition {
    private static final int LOADING_STATE = 21;
    private final GameCanvas canvas;
    private final int nextState;
    private final String script;
    /** What was loaded; null until load() has run. */
    public Object content;

    public Transition(GameCanvas canvas, int stateId, int nextState, boolean keep) {
        this(canvas, null, nextState);
    }

    public Transition(GameCanvas canvas, String script, int nextState, boolean waitForKey) {
        this(canvas, script, nextState);
    }

    private Transition(GameCanvas canvas, String script, int nextState) {
        this.canvas = canvas;
        this.script = script;
        this.nextState = nextState;
        canvas.scoreValue = 0;
        canvas.hitTarget = nextState;
        canvas.comboActive = true;
        canvas.changeState(LOADING_STATE);
    }

    /**
     * Loads the next screen, or runs the named script until it ends the loading (its opcode 2
     * clears the flag), then sets the bar full.
     */
    public void load() {
        if (script == null) {
            canvas.loadScene(nextState);
            content = new Integer(nextState);
        } else {
            canvas.runScriptSection(canvas.loadScriptSection(script));
            canvas.setFlowState(3);
            while (canvas.comboActive) {
                canvas.stepScript();
            }
            content = script;
        }
        canvas.comboActive = false;
        canvas.scoreValue = 100;
    }
}
