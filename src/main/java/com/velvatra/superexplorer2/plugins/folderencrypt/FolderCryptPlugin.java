/*
 * Registers the encryption plugin and creates its interfaces by type value: 128 yields the browser
 * interface and 32 the thumbnail creator. Any other type yields an encryptor for interface index 0
 * or a decryptor for any other index.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.util.ResUtils;

public class FolderCryptPlugin extends LocalPlugin
{
    @Override
    protected String getPluginName()
    {
        return ResUtils.getString(R.string.file_encryption);
    }

    @Override
    public PluginInterface getInterface(Identifier id)
    {
        switch(id.getType())
        {
            case 128:
                return new FolderBrowserInterface(this, id);
            case 32:
                return new CryptThumbCreator(this, id);
            default:
                return id.getInterfaceIndex() == 0 ? new FileEncryptor(this, id) : new FileDecryptor(this, id);
        }
    }

    @Override
    public int getTypes()
    {
        // 176 equals 128 + 32 + 16, the three type values this class handles.
        return 176;
    }

    @Override
    public int getInterfaceCount(int type)
    {
        // Type 16 reports two interfaces, index 0 and index 1. Since 16 reaches the default branch
        // of getInterface, these become the encryptor and the decryptor.
        return type == 16 ? 2 : 1;
    }
}
