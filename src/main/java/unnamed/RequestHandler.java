package unnamed;

public final class RequestHandler extends BaseCanvas {
    public RequestHandler() {
        // This is a static setter, so it enables double buffering for BaseCanvas as a whole, not
        // per instance.
        BaseCanvas.setDoubleBuffered(true);
    }

    // attach a screen and make this canvas its controller
    public final void setContent(SoftkeyScreen s) {
        super.setContent(s);
        // The controller is assigned before focus is restored.
        s.controller = this;
        s.rebuildMenuCommands();
    }
}
