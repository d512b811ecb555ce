/*
 * Builds the operand list for a p2 engine install of a delivery package. It starts from the
 * operands in IProfileInstallOperandsContext, drops those for root units, and tags each installed
 * package lineup unit with extra profile properties. Errors are described with a message taken
 * from configuration. The profile configuration built by the base class also gains a user-prefix
 * entry, copied from a JVM system property when one is set.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.processor.offline.perform.InstallProfileKeys;
import com.privavik.pulse2.client.common.p2.P2Bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitPropertyOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

@ContextConsumer({IProfileInstallOperandsContext.class})
@ConfigurationConsumer({InstallProfileKeys.class})
public class DeliveryInstallPackageProcessor extends
AbstractDeliveryP2EngineInstall {

    // Used both as the system property name read at install time and as the key written into the
    // profile configuration properties.
    private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";

    @Override
    protected Operand[] getOperands() {
        IProfileInstallOperandsContext context = getContextProvider().getContext(
                IProfileInstallOperandsContext.class);
        // The package's lineup is the profile's root, locked as delivery.resolve.package.upgrade
        // expects it and leaves its next version; the bundled blueprint's unit, which only
        // requires it, is not installed.
        List<Operand> operands = new ArrayList<Operand>();
        for (Operand operand : context.getOperands()) {
            // The unit under consideration is the resulting unit of an install or update operand,
            // or the unit a property operand targets. Other operand kinds, and unit operands whose
            // second unit is null, yield null and are kept unchanged.
            IInstallableUnit unit = operand instanceof InstallableUnitOperand ? ((InstallableUnitOperand) operand).second()
                    : operand instanceof InstallableUnitPropertyOperand ? ((InstallableUnitPropertyOperand) operand).getInstallableUnit() : null;
            // Operands for any unit whose ID starts with P2Bridge.ROOT_IU_PREFIX are dropped,
            // whether they install the unit or only set a property on it.
            if (unit != null && unit.getId().startsWith(P2Bridge.ROOT_IU_PREFIX))
                continue;
            operands.add(operand);
            if (operand instanceof InstallableUnitOperand && unit != null
                    && "package.lineup".equals(unit.getProperty("com.privavik.delivery.metadata.iu.type"))) {
                // These three property operands are appended directly after the lineup unit's own
                // operand. A property operand that merely targets a lineup unit does not trigger
                // them, since only InstallableUnitOperand passes the check above.
                operands.add(new InstallableUnitPropertyOperand(unit, IProfile.PROP_PROFILE_ROOT_IU, null, "true"));
                operands.add(new InstallableUnitPropertyOperand(unit, DeliveryResolvePackageUpgradeProcessor.INCLUSION_RULES, null, "STRICT"));
                operands.add(new InstallableUnitPropertyOperand(unit, "org.eclipse.equinox.p2.type.lock", null, String.valueOf(3)));
            }
        }
        return operands.toArray(new Operand[operands.size()]);
    }

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
        // Always claims the error as described, using the configured ERROR_DESCRIPTION text rather
        // than anything from the status.
        context.setSimpleErrorDescription(configurationContext.get(InstallProfileKeys.ERROR_DESCRIPTION));
        return true;
    }

    @Override
    public Properties getProfileConfigProperties(IProfile profile,
            Properties properties, String prefix) {
        Properties info =  super.getProfileConfigProperties(profile, properties, prefix);

        String userPrefix = System.getProperty(USER_PREFIX);
        // When the system property is unset, the properties from the base class are returned
        // without this key.
        if(userPrefix != null) {
            info.setProperty(USER_PREFIX, userPrefix);
        }

        return info;
    }


}
