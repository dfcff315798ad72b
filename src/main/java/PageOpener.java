/**
 * Empty class whose constructor ignores the view and URL given.
 */
final class PageOpener
{
   public PageOpener(GameCanvas view, String url) {

   }
}
