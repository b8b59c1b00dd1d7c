package ak.im.module;

/**
 * One key of the emoji/expression panel: its drawable id (the delete key, or an expression's
 * image) and the text it puts into the input ("" for the delete key).
 */
public class ChatEmoji {
    private int id;
    private String character = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
