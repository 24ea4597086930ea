/*
 * Enumerates, in one nested enum, names of device description entries grouped by the source
 * comments into connectivity, device keys, icon, version, signature and presentation entries.
 */
package com.htc.mirrorlinkserver.descriptor;

public interface DeviceDescriptionKeys {

  enum DeviceKeyEntry {
    /** connectivity **/
    X_connectivity,
    bluetooth,
    bdAddr,
    startConnection,

    /** deviceKeys **/
    X_deviceKeys,
    key,
    name,
    mandatory,
    symbolValue,

    /** icon **/
    icon,
    mimeType,
    width,
    height,
    depth,
    url,

    /** mirrorLinkVersion **/
    X_mirrorLinkVersion,
    majorVersion,
    minorVersion,

    /** signature **/
    X_Signature,

    /** presentations **/
    X_presentations,
    presentation
  }

}
