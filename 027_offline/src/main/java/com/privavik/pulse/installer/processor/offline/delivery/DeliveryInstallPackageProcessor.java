package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.processor.offline.perform.InstallProfileKeys;

import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Installs the operands held in IProfileInstallOperandsContext through the delivery p2 engine
 * base, and reports failures with text from the configuration.
 */
@ContextConsumer({IProfileInstallOperandsContext.class})
@ConfigurationConsumer({InstallProfileKeys.class})
public class DeliveryInstallPackageProcessor extends
AbstractDeliveryP2EngineInstall {

    private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";

    @Override
    protected Operand[] getOperands() {
        IProfileInstallOperandsContext context = getContextProvider().getContext(
                IProfileInstallOperandsContext.class);
        return context.getOperands();
    }

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
        // The status is not consulted: the description always comes from the
        // InstallProfileKeys.ERROR_DESCRIPTION configuration entry.
        context.setSimpleErrorDescription(configurationContext.get(InstallProfileKeys.ERROR_DESCRIPTION));
        return true;
    }

    @Override
    public Properties getProfileConfigProperties(IProfile profile,
            Properties properties, String prefix) {
        Properties info =  super.getProfileConfigProperties(profile, properties, prefix);

        // The user prefix is copied from the JVM system property of the same name only when it is
        // set. When the property is absent, the key is left out of the profile properties rather
        // than written empty.
        String userPrefix = System.getProperty(USER_PREFIX);
        if(userPrefix != null) {
            info.setProperty(USER_PREFIX, userPrefix);
        }

        return info;
    }


}
