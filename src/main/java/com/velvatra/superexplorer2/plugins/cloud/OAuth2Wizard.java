/*
 * Abstract subclass of the common OAuth2 wizard, adding no members.
 */
package com.velvatra.superexplorer2.plugins.cloud;

public abstract class OAuth2Wizard extends com.velvatra.superexplorer2.common.wizard.OAuth2Wizard {
}
