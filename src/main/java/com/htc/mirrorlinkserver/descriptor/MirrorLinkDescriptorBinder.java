/*
 * Turns a UPnP device model into device description XML and adds MirrorLink elements to the
 * standard layout. buildDOM creates a namespace-aware document, and generateRoot writes
 * specVersion and then the device. generateDevice writes the standard fields, icons and services,
 * then the connectivity, device-key, version and empty X_Signature elements, and last recurses
 * into embedded devices. generate turns that DOM into text and, when KeyPairHolder supplies a
 * private key, signs the text and inserts the signature before the first X_Signature closing tag.
 * Failures anywhere along this path surface as DescriptorBindingException.
 */
package com.htc.mirrorlinkserver.descriptor;

import com.htc.mirrorlinkserver.model.KeyPairHolder;
import com.htc.mirrorlinkserver.tmserver.BluetoothInfo;
import com.htc.mirrorlinkserver.tmserver.XmlSigner;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jupnp.binding.xml.Descriptor;
import org.jupnp.binding.xml.DescriptorBindingException;
import org.jupnp.binding.xml.UDA10DeviceDescriptorBinderImpl;
import org.jupnp.model.Namespace;
import org.jupnp.model.XMLUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.RemoteClientInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reference the UDA10XXX class in cling library.
 */
public class MirrorLinkDescriptorBinder extends UDA10DeviceDescriptorBinderImpl {
    
    /**
     * The Logger is used by this class.
     */
    private static final Logger logger = Logger.getLogger("upnpserver");
    
    public MirrorLinkDescriptorBinder() {
        super();
    }
    
    /**
     * Builds the Back key entry from a name, a boolean flag and a hexadecimal string that are
     * passed to DeviceKeyEntry as they stand.
     */
    private DeviceKeyEntry createBackKey() {
        return new DeviceKeyEntry("Back", true, "0x3000020C");
    }
    
    
    /**
     * Writes the MirrorLink elements in a fixed order: connectivity, device keys, version, then an
     * empty X_Signature placeholder. The placeholder has to be in the unsigned text, because
     * generate finds its closing tag to place the signature there. Without that tag the
     * description is returned unsigned.
     */
    private void appendSignature(Document d, Element rootElement) { 
        appendBluetooth(d , rootElement);
        appendDeviceKeys(d , rootElement);
        appendMirrorLinkVersion(d, rootElement);
        Element sigElement = XMLUtil.appendNewElementIfNotNull(d, rootElement,
                DeviceDescriptionKeys.DeviceKeyEntry.X_Signature, "", "urn:schemas-carconnectivity-org:ml-1-1");
        
        // A null result is only logged. The device element is still completed.
        if(sigElement == null){
            logger.info("Addition of X_Signature element failed");
        }
    }
    
    private DeviceKeyEntry createHomeKey() {
        return new DeviceKeyEntry("Home", true, "0x3000020D");
    }
    
    /**
     * Skipped when no Bluetooth address is known, so no X_connectivity element is written at all.
     * Otherwise startConnection is always written as false.
     */
    private void appendBluetooth(Document d, Element rootElement){
        String bluetoothAddress = BluetoothInfo.getBluetoothAddress();
        if (bluetoothAddress != null) {
            Element entry = XMLUtil.appendNewElementIfNotNull(d, rootElement,
                    DeviceDescriptionKeys.DeviceKeyEntry.X_connectivity, "", "urn:schemas-carconnectivity-org:ml-1-0");

            // entry is reassigned to the bluetooth child, so bdAddr and startConnection nest under
            // bluetooth rather than directly under X_connectivity.
            entry = XMLUtil.appendNewElement(d, entry, DeviceDescriptionKeys.DeviceKeyEntry.bluetooth);
            XMLUtil.appendNewElementIfNotNull(d, entry, DeviceDescriptionKeys.DeviceKeyEntry.bdAddr,
                    bluetoothAddress);
            XMLUtil.appendNewElementIfNotNull(d, entry, DeviceDescriptionKeys.DeviceKeyEntry.startConnection,
                    "false");
        }
    }
    /**
     * Writes one key element per entry from createKeyList under a single X_deviceKeys element.
     * Each key element carries its name, its symbol value and, optionally, its own iconList.
     */
    private void appendDeviceKeys(Document d, Element rootElement){
        Element deviceKeysParentElement = XMLUtil.appendNewElementIfNotNull(d,
                rootElement, DeviceDescriptionKeys.DeviceKeyEntry.X_deviceKeys, "",
                "urn:schemas-carconnectivity-org:ml-1-0");
        
        ArrayList<DeviceKeyEntry> keyList = createKeyList(d, deviceKeysParentElement);
        
        if(keyList.size() > 0){
            for(DeviceKeyEntry entry : keyList){
                Element childElement = XMLUtil.appendNewElement(d, deviceKeysParentElement, DeviceDescriptionKeys.DeviceKeyEntry.key);

                XMLUtil.appendNewElementIfNotNull(d, childElement, DeviceDescriptionKeys.DeviceKeyEntry.name, entry.getName());
                XMLUtil.appendNewElementIfNotNull(d, childElement, DeviceDescriptionKeys.DeviceKeyEntry.symbolValue, entry.getSymbolValue());

                ArrayList<Icon> icons = entry.getIcons();
                // Icons are optional per key. A null list writes no iconList for that key.
                if(icons != null){
                    this.appendIconList(icons.toArray(new Icon[] {}), d, childElement);
                }
            }
        }
    }
    
    /**
     * Create a list of DeviceKeyEntry.
     */
    private ArrayList<DeviceKeyEntry> createKeyList(Document d, Element rootElement){
        // Always returns the same two entries, Home then Back, so the key elements appear in that
        // order in the description.
        ArrayList<DeviceKeyEntry> keyEntryList = new ArrayList<DeviceKeyEntry>();
        
        DeviceKeyEntry keyHomeButton = createHomeKey();
        DeviceKeyEntry keyBackButton = createBackKey();

        keyEntryList.add(keyHomeButton);
        keyEntryList.add(keyBackButton);
        
        return keyEntryList;
    }
    
    /**
     * Declares MirrorLink version 1.1: major and minor are both written as 1.
     */
    private void appendMirrorLinkVersion(Document d, Element rootElement) {
        Element entry = XMLUtil.appendNewElement(d, rootElement,
                DeviceDescriptionKeys.DeviceKeyEntry.X_mirrorLinkVersion.toString(), null,
                "urn:schemas-carconnectivity-org:ml-1-1");
        XMLUtil.appendNewElementIfNotNull(d, entry,
                DeviceDescriptionKeys.DeviceKeyEntry.majorVersion,
                Integer.toString(1));
        XMLUtil.appendNewElementIfNotNull(d, entry,
                DeviceDescriptionKeys.DeviceKeyEntry.minorVersion,
                Integer.toString(1));
    }
    
    
    /**
     * Writes nothing, not even an empty iconList, when the array is null or has no elements. It is
     * used for the device icons and for each device key's icons, so both places get the same
     * iconList/icon structure.
     */
    protected void appendIconList(Icon[] icons, Document descriptor, Element rootElement) {
        if(icons != null && icons.length > 0){
            Element iconListElement = XMLUtil.appendNewElement(descriptor, rootElement, Descriptor.Device.ELEMENT.iconList);
            for (Icon icon : icons) {
                Element iconElement = XMLUtil.appendNewElement(descriptor, iconListElement, Descriptor.Device.ELEMENT.icon);
                XMLUtil.appendNewElementIfNotNull(descriptor, iconElement, Descriptor.Device.ELEMENT.mimetype, icon.getMimeType());
                XMLUtil.appendNewElementIfNotNull(descriptor, iconElement, Descriptor.Device.ELEMENT.width, icon.getWidth());
                XMLUtil.appendNewElementIfNotNull(descriptor, iconElement, Descriptor.Device.ELEMENT.height, icon.getHeight());
                XMLUtil.appendNewElementIfNotNull(descriptor, iconElement, Descriptor.Device.ELEMENT.depth, icon.getDepth());
                XMLUtil.appendNewElementIfNotNull(descriptor, iconElement, Descriptor.Device.ELEMENT.url, icon.getUri());
            }
        }
    }
    
    @Override
    public Document buildDOM(Device deviceModel, RemoteClientInfo info, Namespace namespace) throws DescriptorBindingException {
        try {
            logger.fine("Generating DOM from device model: " + deviceModel);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because generateRoot creates the root with
            // createElementNS.
            factory.setNamespaceAware(true);
            Document d = factory.newDocumentBuilder().newDocument();

            generateRoot(namespace, deviceModel, d, info);
            return d;
        } catch (Exception ex) {
            // Any failure while building, including one from generateRoot, is wrapped so callers
            // only handle DescriptorBindingException.
            throw new DescriptorBindingException("Could not generate device descriptor: " + ex.getMessage(), ex);
        }
    }
    
    @Override
    public String generate(Device deviceModel, RemoteClientInfo info, Namespace namespace) throws DescriptorBindingException {
        try {
            logger.info("Generating XML descriptor from device model: " + deviceModel);

            // The text is signed as built, with the X_Signature placeholder still empty, and the
            // signature is then spliced into that same text.
            Document d = buildDOM(deviceModel, info, namespace);
            String unsignedDevDescription = XMLUtil.documentToString(d);
            String retString = unsignedDevDescription;
            PrivateKey key = KeyPairHolder.getPrivateKey();

            // With no private key, or no serialized text, the unsigned description is returned and
            // only a log line records it.
            if (unsignedDevDescription != null && key != null) {

                // Create Device Signature
                String signature = XmlSigner.sign(unsignedDevDescription,
                        Descriptor.Device.ELEMENT.root.toString(), "", "deviceSignature", key);
                // A null signature leaves the description unsigned rather than failing the call.
                if (signature == null) {
                    logger.info("Invalid Signature XML String");
                } else {
                    // Append device signature to the Unsigned Device
                    // signature
                    // The closing element of X_Signature is used to find
                    // the location of appending.
                    StringBuilder devDescription = new StringBuilder();
                    String endOfSignatureTag = "</" + DeviceDescriptionKeys.DeviceKeyEntry.X_Signature.toString() + ">";
                    // indexOf finds the first closing tag. That tag belongs to the top-level
                    // device, because appendSignature runs before generateDeviceList, which places
                    // any embedded device's placeholder later in the text.
                    int validIndex = unsignedDevDescription.indexOf(endOfSignatureTag);
                    if (validIndex == -1) {
                        logger.info("Cannot find device element in XML");
                    } else {

                        // Append the device signature
                        devDescription.append(unsignedDevDescription);
                        // Insertion at the start of the closing tag puts the signature inside the
                        // placeholder element. For example, in the text <A></A> at offset 0,
                        // indexOf of </A> returns 3, and the signature lands between the two tags.
                        devDescription.insert(validIndex, signature);
                        retString = devDescription.toString();
                    }
                }
            } else {
                logger.info("Invalid DDD XML String or Private Key");
            }

            logger.info("Device description is generated.");
            return retString;

        } catch (Exception ex) {
            // A DescriptorBindingException thrown by buildDOM is wrapped again here under this
            // message.
            throw new DescriptorBindingException("Could not build DOM: " + ex.getMessage(), ex);
        }
    }
    
    
    /**
     * Writes one device element. The order matters: standard fields, icons, serviceList, the
     * MirrorLink elements, then deviceList, which keeps this device's X_Signature ahead of any
     * embedded device's in the output.
     */
    @Override
    protected void generateDevice(Namespace namespace,
            Device deviceModel,
            Document descriptor,
            Element rootElement,
            RemoteClientInfo info) {


        Element deviceElement = XMLUtil.appendNewElement(descriptor, rootElement, Descriptor.Device.ELEMENT.device);

        XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.deviceType, deviceModel.getType());

        // Details are fetched for the requesting client's info, so the values written can depend
        // on who asked.
        DeviceDetails detail = deviceModel.getDetails(info);

        XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.friendlyName, detail.getFriendlyName());

        // Manufacturer fields are written only when manufacturer details exist.
        if (detail.getManufacturerDetails() != null) {
            XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.manufacturer, detail.getManufacturerDetails().getManufacturer());
            XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.manufacturerURL, detail.getManufacturerDetails().getManufacturerURI());
        }

        // Model fields are likewise written only when model details exist.
        if (detail.getModelDetails() != null) {
            XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.modelDescription, detail.getModelDetails().getModelDescription());
            XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.modelName, detail.getModelDetails().getModelName());
            XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.modelNumber, detail.getModelDetails().getModelNumber());
            XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.modelURL, detail.getModelDetails().getModelURI());
        }

        XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.serialNumber, detail.getSerialNumber());
        XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.UDN, deviceModel.getIdentity().getUdn());
        XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.presentationURL, detail.getPresentationURI());
        XMLUtil.appendNewElementIfNotNull(descriptor, deviceElement, Descriptor.Device.ELEMENT.UPC, detail.getUpc());


        appendIconList(deviceModel.getIcons(), descriptor, deviceElement);

        generateServiceList(namespace, deviceModel, descriptor, deviceElement);  
        // Each device element, embedded ones included through generateDeviceList, gets its own
        // MirrorLink elements and placeholder.
        appendSignature(descriptor, deviceElement);  // Not in the super class
        generateDeviceList(namespace, deviceModel, descriptor, deviceElement, info);

    }
    
    
    @Override
    protected void generateDeviceList(Namespace namespace, Device deviceModel, Document descriptor, Element rootElement, RemoteClientInfo info) {
        // No deviceList element is written when there are no embedded devices. Each embedded
        // device goes through this class's generateDevice recursively.
        if (deviceModel.hasEmbeddedDevices()) {
            Element deviceListElement = XMLUtil.appendNewElement(descriptor, rootElement, Descriptor.Device.ELEMENT.deviceList);
            Device[] devices = deviceModel.getEmbeddedDevices();
            for (Device device : devices) {
                generateDevice(namespace, device, descriptor, deviceListElement, info);
            }
        }
    }
    
    @Override
    protected void generateRoot(Namespace namespace, Device deviceModel, Document descriptor, RemoteClientInfo info) {


        // The root element always uses the UPnP device-1-0 namespace URN, whatever namespace
        // argument is passed.
        Element rootElement = descriptor.createElementNS("urn:schemas-upnp-org:device-1-0", Descriptor.Device.ELEMENT.root.toString()); 
        descriptor.appendChild(rootElement);



        // specVersion has to come before device so that it is the first child of the root.
        generateSpecVersion(namespace, deviceModel, descriptor, rootElement);
        generateDevice(namespace, deviceModel, descriptor, rootElement, info);


    }
    
    @Override
    protected void generateServiceList(Namespace namespace, Device deviceModel, Document descriptor, Element deviceElement) {
        // No serviceList element is written when the device has no services.
        if (deviceModel.hasServices()) {
            Element serviceListElement = XMLUtil.appendNewElement(descriptor, deviceElement, Descriptor.Device.ELEMENT.serviceList);
            for (Service service : deviceModel.getServices()) {

                Element serviceElement = XMLUtil.appendNewElement(descriptor, serviceListElement, Descriptor.Device.ELEMENT.service);

                XMLUtil.appendNewElementIfNotNull(descriptor, serviceElement, Descriptor.Device.ELEMENT.serviceType, service.getServiceType());
                XMLUtil.appendNewElementIfNotNull(descriptor, serviceElement, Descriptor.Device.ELEMENT.serviceId, service.getServiceId());

                // Remote services write the URIs stored on the service. Local services write paths
                // computed by the namespace. Any other Service type gets only serviceType and
                // serviceId.
                if (service instanceof RemoteService) {
                    RemoteService rs = (RemoteService) service;
                    XMLUtil.appendNewElementIfNotNull(descriptor, serviceElement, Descriptor.Device.ELEMENT.SCPDURL, rs.getDescriptorURI());
                    XMLUtil.appendNewElementIfNotNull(descriptor, serviceElement, Descriptor.Device.ELEMENT.controlURL, rs.getControlURI());
                    XMLUtil.appendNewElementIfNotNull(descriptor, serviceElement, Descriptor.Device.ELEMENT.eventSubURL, rs.getEventSubscriptionURI());
                } else if (service instanceof LocalService) {
                    LocalService ls = (LocalService) service;
                    XMLUtil.appendNewElementIfNotNull(descriptor, serviceElement, Descriptor.Device.ELEMENT.SCPDURL, namespace.getDescriptorPath(ls));
                    XMLUtil.appendNewElementIfNotNull(descriptor, serviceElement, Descriptor.Device.ELEMENT.controlURL, namespace.getControlPath(ls));
                    XMLUtil.appendNewElementIfNotNull(descriptor, serviceElement, Descriptor.Device.ELEMENT.eventSubURL, namespace.getEventSubscriptionPath(ls));
                }

            }
        }
    }
    
    @Override
    protected void generateSpecVersion(Namespace namespace, Device deviceModel, Document descriptor, Element rootElement) {


        Element specVersionElement = XMLUtil.appendNewElement(descriptor, rootElement, Descriptor.Device.ELEMENT.specVersion);
        // Major and minor are taken from the device model's version, not fixed here.
        XMLUtil.appendNewElementIfNotNull(descriptor, specVersionElement, Descriptor.Device.ELEMENT.major, deviceModel.getVersion().getMajor());
        XMLUtil.appendNewElementIfNotNull(descriptor, specVersionElement, Descriptor.Device.ELEMENT.minor, deviceModel.getVersion().getMinor());

    }

}
