/*
 * Shares one template item through the server API on a background thread and reports progress
 * through the task's title and message, which a bound UI can show. The item is fixed at
 * construction, and the task yields no value.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.controllers.ShareTemplateController;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ShareLibraryTemplateService extends Service<Void> {

    private ShareTemplateController.ShareTemplateItem shareTemplateItem;

    public ShareLibraryTemplateService(ShareTemplateController.ShareTemplateItem shareTemplateItem) {
        this.shareTemplateItem = shareTemplateItem;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateTitle(CommonStrings.getString("template.share"));
                updateMessage(CommonStrings.getString("template.share.progress"));
                MementoAPI.GET.shareTemplate(shareTemplateItem);
                // The success message is set only if shareTemplate returns without throwing; on
                // failure the task fails and the message stays at the progress text.
                updateMessage(CommonStrings.getString("template.share.success"));
                return null;
            }
        };
    }
}
