package unnamed;

public final class ContactChoice {
    public int choiceId;
    public String choiceName;
    public String choiceDesc;
    /** The number of questions that follow the choice. */
    public int questionCount;

    public final void clear() {
        choiceId = 0;
        choiceName = null;
        choiceDesc = null;
        questionCount = 0;
    }
}
