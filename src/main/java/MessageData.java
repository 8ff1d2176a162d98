/**
 * Pairs one message's text with a long time value.
 */
class MessageData {

    public String text;
    public long time;

    public MessageData(String text, long time) {
        this.text = text;
        this.time = time;
    }
}
