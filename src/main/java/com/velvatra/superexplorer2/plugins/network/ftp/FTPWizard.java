/*
 * Defines the wizard pages for creating or editing an FTP connection and copies the user's answers
 * into the wizard's FileSystemDescriptor. getWizardModel builds the pages, prefilling them from a
 * template when one is given. onPageUpdate dispatches each change by page id: 1 host, 3 login, 4
 * connection type, 5 mode and 6 encoding. The type page depends on the host page, so choosing a
 * type can reset the port to that type's default.
 */
package com.velvatra.superexplorer2.plugins.network.ftp;

import android.text.TextUtils;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.BranchPage;
import com.velvatra.superexplorer2.common.wizard.model.LoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.RemoteHostPage;
import com.velvatra.superexplorer2.common.wizard.model.SingleFixedChoicePage;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public class FTPWizard implements WizardInterface
{
   @Override
   public Page[] getWizardModel(ModelCallbacks mc, FileSystemDescriptor template)
   {
      String[] encodings = Utils.getAvailableCharsets();
      String defaultEncoding = Utils.getDefaultCharset();

      // The numeric ids passed to the page constructors are the values onPageUpdate switches on,
      // so both must change together.
      RemoteHostPage hostPage = new RemoteHostPage(mc, ResUtils.getString(R.string.server_details), 1);
      // New connections start on the plain FTP port, matching position 0 of the type page.
      hostPage.getData().putInt("port", 21);

      // Choice positions 0 to 2 match the FTPType ordinals. The dependency on hostPage lets
      // onPageUpdate reach the host page's data to change the port.
      SingleFixedChoicePage conTypePage = (SingleFixedChoicePage) new SingleFixedChoicePage(mc, ResUtils.getString(R.string.connection_type),
         4).setChoices("FTP", "FTPS", "FTPES").setValueAtPosition(0).setDependency(hostPage);
      LoginPage loginPage = new LoginPage(mc, ResUtils.getString(R.string.login), 3){
         @Override
         public boolean isCompleted()
         {
            // The login page also counts as complete once a password is present, even when the
            // base check fails.
            return super.isCompleted() || !TextUtils.isEmpty(mData.getString("password"));
         }
      };
      // Branch 0 is anonymous and branch 1 asks for credentials, matching the positions chosen
      // from isAnonymous below.
      BranchPage authPage = new BranchPage(mc, ResUtils.getString(R.string.authentication)).addBranch(ResUtils.getString(R.string.anonymous)).addBranch(ResUtils.getString(
         R.string.username_and_password), loginPage.setRequired(true));
      SingleFixedChoicePage modePage = new SingleFixedChoicePage(mc, ResUtils.getString(R.string.connection_mode), 5).setChoices(
         ResUtils.getString(R.string.ftp_mode_passive), ResUtils.getString(R.string.ftp_mode_active)).setValueAtPosition(0);
      SingleFixedChoicePage encodingPage = new SingleFixedChoicePage(mc, ResUtils.getString(R.string.encoding), 6).setChoices(
         encodings).setValue(defaultEncoding);

      // Selects the advanced branch: 0 hides mode and encoding, and 1 shows them.
      int advandeBranchDefault = 0;
      // Editing copies the template's values into every page. A new connection instead defaults to
      // username-and-password authentication.
      if (template != null)
      {
         hostPage.init(template);
         loginPage.init(template);
         conTypePage.setValueAtPosition(template.getConnectionType());
         authPage.setValueAtPosition(template.isAnonymous() ? 0 : 1);
         modePage.setValueAtPosition(template.getConnectionMode());
         encodingPage.setValue(template.getCharset());
         //If either encoding or ftp mode changed from default - advanced branch should be selected
         if (!Utils.isStringEmpty(template.getCharset()) || template.getConnectionMode() > 0)
            advandeBranchDefault = 1;
      } else
         authPage.setValueAtPosition(1);

      // Pages appear in this order: type, host, authentication, then the optional advanced branch,
      // which is left out of the review.
      return new Page[]{conTypePage, hostPage.setRequired(true), authPage.setRequired(true), new BranchPage(mc,
         ResUtils.getString(R.string.set_advanced)).addBranch(ResUtils.getString(R.string.no)).addBranch(ResUtils.getString(
         R.string.yes), modePage, encodingPage).setValueAtPosition(advandeBranchDefault).setIncludeReview(false).setRequired(
         true)};
   }


   @Override
   public void onPageUpdate(Page page, String key, AbstractWizardModel model)
   {
      // The cast requires the model to be a NetworkConnectionWizardModel; its descriptor collects
      // every answer.
      FileSystemDescriptor fd = ((NetworkConnectionWizardModel) model).getFD();

      switch (page.getId())
      {
         case 1:
            ((RemoteHostPage) page).fillData(fd, key);
            break;

         case 3:
            ((LoginPage) page).fillData(fd, key);
            break;

         case 4:
            // The selected position is stored under key i, and positions 0, 1 and 2 mean FTP, FTPS
            // and FTPES.
            int i = page.getData().getInt("i");
            fd.setConnectionType(i);
            int defPort = FTPFileSystem.FTPType.values()[i].port();
            // For example, choosing FTPS while the port is 21 puts 990 on the host page and
            // notifies it so the field refreshes. Switching back to FTPES restores 21, and a port
            // the user typed is overwritten the same way.
            if (fd.getPort() != defPort)
            { //Update default port
               page.getDependency().getData().putInt("port", defPort);
               page.getDependency().notifyDataChanged("port");
            }
            break;

         case 5:
            fd.setConnectionMode(page.getData().getInt("i"));
            break;

         case 6:
            // The encoding page stores its selected value under the key "_".
            fd.setCharset(page.getData().getString("_"));
            break;
      }
   }


   @Override
   public FileSystemDescriptor getTemplate()
   {
      return null;
   }
}
