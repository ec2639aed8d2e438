/**
 * A change of screen through the loading state 21. It shows the loading bar and, once state 21
 * asks for it, loads: a fight (states 3, 27, 29) is set up here, behind the bar, since its script
 * runs the fight's setup; any other state sets itself up as it is entered. Then it clears the
 * canvas's loading flag, upon which state 21 enters the next state.
 */
public final class Transition {
    private static final int LOADING_STATE = 21;
    private final GameCanvas canvas;
    private final int nextState;
    /** What the next state loads: its number, or the name a script gave. */
    private final Object next;
    /** What was loaded; null until load() has run. */
    public Object content;

    public Transition(GameCanvas canvas, int stateId, int nextState, boolean keep) {
        // The state number becomes what the next state loads.
        this(canvas, new Integer(stateId), nextState);
    }

    public Transition(GameCanvas canvas, String name, int nextState, boolean waitForKey) {
        this(canvas, (Object) name, nextState);
    }

    private Transition(GameCanvas canvas, Object next, int nextState) {
        this.canvas = canvas;
        this.next = next;
        this.nextState = nextState;
        // Set before changeState, so state 21 sees 0 percent and a load in progress from its first
        // frame.
        canvas.loadPercent = 0;
        canvas.hitTarget = nextState;
        canvas.loadInProgress = true;
        canvas.changeState(LOADING_STATE);
    }

    public void load() {
        if (nextState == 3 || nextState == 27 || nextState == 29) {
            // A fight's script runs its setup, so the scene is built here while the bar shows.
            canvas.loadScene(nextState);
        }
        content = next;
        // Clearing the flag makes state 21 move on, so it comes only after the scene has loaded.
        canvas.loadInProgress = false;
        canvas.loadPercent = 100;
    }
}
