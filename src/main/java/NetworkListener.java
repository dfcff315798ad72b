/**
 * Callbacks for a connection opening, closing or failing with an exception.
 */
interface NetworkListener {
    void onOpen();
    void onClose();
    void onError(Exception exception);
}
