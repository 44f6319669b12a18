/*
 * Turns a plugin's list of PageInfo entries into the pages of a network connection wizard, and
 * writes each page's answers back into the wizard's file system descriptor. getWizardModel maps
 * each page id from 1 to 7 to a page type and prefills it from a descriptor when one is given.
 * Pages with ids 5 and 6 are collected apart and appended after all other pages, as the options of
 * a yes/no branch for advanced settings. onPageUpdate relies on the same ids to know which
 * descriptor fields a page fills.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.BranchPage;
import com.velvatra.superexplorer2.common.wizard.model.LoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.RemoteHostPage;
import com.velvatra.superexplorer2.common.wizard.model.SingleFixedChoicePage;
import com.velvatra.superexplorer2.common.wizard.model.SingleInputPage;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class WizardInterfaceIPC implements WizardInterface {
    /**
     * Page descriptions in the order the plugin declared them, which is also the order of the
     * basic pages in the wizard.
     */
    final PageInfo[] mPages;
    NetworkStoragePlugin mPlugin;

    public WizardInterfaceIPC(PageInfo[] pages, NetworkStoragePlugin plugin) {
        mPages = pages;
        mPlugin = plugin;
    }

    @Override
    public Page[] getWizardModel(ModelCallbacks callbacks, FileSystemDescriptor template) {
        List<Page> pagesList = new ArrayList<Page>();
        List<Page> advancedPagesList = new ArrayList<Page>();

        for (PageInfo pageInfo : mPages) {
            switch (pageInfo.getId()) {
                // host
                case 1: {
                    // A plugin title replaces the built-in string for every page type, and each
                    // case below uses the same fallback.
                    String title = pageInfo.getTitle() == null
                            ? ResUtils.getString(R.string.server_details) : pageInfo.getTitle();
                    RemoteHostPage fsPage = new RemoteHostPage(callbacks, title, 1);
                    if (template != null) {
                        fsPage.init(template);
                    }
                    pagesList.add(fsPage.setRequired(pageInfo.isRequired()));
                    break;
                }
                // display name
                case 2: {
                    String title = pageInfo.getTitle() == null
                            ? ResUtils.getString(R.string.display_name) : pageInfo.getTitle();
                    // Without a template, the display name defaults to the plugin label.
                    String defaultValue = template == null ? mPlugin.getLabel().toString()
                            : template.getDisplayName();
                    pagesList.add(new SingleInputPage(callbacks, title, 2)
                            .setValue(defaultValue)
                            .setRequired(pageInfo.isRequired()));
                    break;
                }
                // login
                case 3: {
                    String title = pageInfo.getTitle() == null
                            ? ResUtils.getString(R.string.login) : pageInfo.getTitle();
                    LoginPage loginPage = new LoginPage(callbacks, title, 3);
                    // The login page is not listed directly. It becomes the second branch of an
                    // authentication choice, so its fields only apply when username and password
                    // is chosen, and both pages share the plugin's required flag.
                    BranchPage authPage = new BranchPage(callbacks, ResUtils.getString(R.string.authentication))
                            .addBranch(ResUtils.getString(R.string.anonymous))
                            .addBranch(ResUtils.getString(R.string.username_and_password),
                                    loginPage.setRequired(pageInfo.isRequired()));
                    if (template != null) {
                        loginPage.init(template);
                        // Position 0 is anonymous and position 1 is username and password,
                        // matching the branch order above.
                        authPage.setValueAtPosition(template.isAnonymous() ? 0 : 1);
                    }
                    pagesList.add(authPage.setRequired(pageInfo.isRequired()));
                    break;
                }
                // connection type
                case 4: {
                    String title = pageInfo.getTitle() == null
                            ? ResUtils.getString(R.string.connection_type) : pageInfo.getTitle();
                    // The stored connection type preselects a position in the plugin's choices,
                    // and onPageUpdate stores the selected position back as the type, so the type
                    // value is an index into those choices.
                    int defaultValue = template == null ? 0
                            : template.getConnectionType();
                    pagesList.add(new SingleFixedChoicePage(callbacks, title,
                            4)
                            .setChoices(pageInfo.getChoices())
                            .setValueAtPosition(defaultValue)
                            .setRequired(pageInfo.isRequired())
                    );
                    break;
                }
                // connection mode
                case 5: {
                    String title = pageInfo.getTitle() == null
                            ? ResUtils.getString(R.string.connection_mode) : pageInfo.getTitle();
                    int defaultValue = template == null ? 0
                            : template.getConnectionMode();
                    // The connection mode works like the type above, but it is placed on the
                    // advanced branch.
                    advancedPagesList.add(new SingleFixedChoicePage(callbacks, title,
                            5)
                            .setChoices(pageInfo.getChoices())
                            .setValueAtPosition(defaultValue)
                            .setRequired(pageInfo.isRequired())
                    );
                    break;
                }
                // charset
                case 6: {
                    // The charset page ignores the plugin's choices and required flag. It lists
                    // the available charsets and preselects the template's charset, or the default
                    // one when there is no template or its charset is empty.
                    String[] charsets = Utils.getAvailableCharsets();
                    String selected = template == null || Utils.isStringEmpty(template.getCharset())
                            ? Utils.getDefaultCharset() : template.getCharset();
                    String title = pageInfo.getTitle() == null
                            ? ResUtils.getString(R.string.encoding) : pageInfo.getTitle();
                    advancedPagesList.add(new SingleFixedChoicePage(callbacks, title,
                            6)
                            .setChoices(charsets)
                            .setValue(selected));
                    break;
                }
                // custom login handled by the plugin service
                case 7: {
                    String title = pageInfo.getTitle() == null
                            ? ResUtils.getString(R.string.login) : pageInfo.getTitle();
                    // Carries the plugin, which WizardFragmentIPC reads back through getInterface
                    // to bind to the plugin's service.
                    CustomLoginPageIPC fsPage = new CustomLoginPageIPC(callbacks, title, mPlugin);
                    if (template != null) {
                        fsPage.init(template);
                    }
                    pagesList.add(fsPage.setRequired(pageInfo.isRequired()));
                    break;
                }
            }
        }

        // The advanced branch appears only if the plugin declared a mode or charset page. It
        // defaults to No, is left out of the review and is always required.
        if (advancedPagesList.size() > 0) {
            Page[] advancedPages = new Page[advancedPagesList.size()];
            advancedPagesList.toArray(advancedPages);
            pagesList.add(new BranchPage(callbacks, ResUtils.getString(R.string.set_advanced))
                    .addBranch(ResUtils.getString(R.string.no))
                    .addBranch(ResUtils.getString(R.string.yes), advancedPages)
                    .setValueAtPosition(0)
                    .setIncludeReview(false)
                    .setRequired(true));
        }

        Page[] pages = new Page[pagesList.size()];
        pagesList.toArray(pages);
        return pages;
    }

    @Override
    public void onPageUpdate(Page page, String data, AbstractWizardModel model) {
        // The model must be a NetworkConnectionWizardModel, whose descriptor collects every
        // answer.
        FileSystemDescriptor fd = ((NetworkConnectionWizardModel) model).getFD();
        switch (page.getId()) {
            case 1: {
                ((RemoteHostPage) page).fillData(fd, data);
                break;
            }
            case 2: {
                // Single input and charset pages keep their value under "_", and choice pages keep
                // their selected position under "i".
                fd.setDisplayName(page.getData().getString("_"));
                break;
            }
            case 3: {
                ((LoginPage) page).fillData(fd, data);
                break;
            }
            case 4: {
                fd.setConnectionType(page.getData().getInt("i"));
                break;
            }
            case 5: {
                fd.setConnectionMode(page.getData().getInt("i"));
                break;
            }
            case 6: {
                fd.setCharset(page.getData().getString("_"));
                break;
            }
            case 7: {
                // These are filled from the page data that WizardFragmentIPC stores after a
                // successful plugin login.
                fd.setUsername(page.getData().getString("username"));
                fd.setPassword(page.getData().getString("password"));
                break;
            }
        }
    }

    @Override
    public FileSystemDescriptor getTemplate() {
        // Only the display name is set; every other field keeps the FileSystemDescriptor default.
        FileSystemDescriptor fs = new FileSystemDescriptor()
                .setDisplayName(mPlugin.getLabel().toString());

        return fs;
    }
}
