package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * What a client knows of a blueprint (an installable software profile) before installing it.
 */
public interface IClientBlueprintMeta {
}
