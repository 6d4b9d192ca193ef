/*
 * Fragment base for access modules that report the chosen child of a container to their hosting
 * activity. On attach it requires the activity to implement AccessModuleHandler and keeps it as
 * the handler. When the content service connects, it looks up the container whose id is given by
 * the CONTAINER_ID argument in the fragment's document. Until then, or when that id is not
 * positive, getContainer returns null.
 */
package de.ixlavan.sophia.access;

import android.app.Activity;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;

public abstract class AccessModule extends BaseDocumentFragment {

  public interface AccessModuleHandler {
    void onChildSelected(SACOContainer container, SACOEntity contained);
  }

  public static final String CONTAINER_ID = "AccessModule.contaierId";

  private AccessModuleHandler accessModuleHandler;
  private SACOContainer container;

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    checkActivityInterface(activity, AccessModuleHandler.class);
    accessModuleHandler = (AccessModuleHandler) activity;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cleared so the fragment keeps no reference to the activity or to the document model after it
    // is destroyed.
    accessModuleHandler = null;
    container = null;
  }

  @Override
  public void onServiceConnected(final ContentService theService) {
    super.onServiceConnected(theService);
    // A missing argument reads as 0, which skips the lookup and leaves container null.
    final int containerId = getArguments().getInt(CONTAINER_ID);
    if (containerId > 0) {
      final Document document = theService.getDocument(getDocumentIdentifier());
      container = document.findFirst(SACOContainer.class, "id", containerId);
    }
  }

  public SACOContainer getContainer() {
    return container;
  }

  protected AccessModuleHandler getAccessModuleHandler() {
    return accessModuleHandler;
  }

}
