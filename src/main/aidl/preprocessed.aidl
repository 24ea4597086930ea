parcelable android.os.Bundle;
parcelable com.htc.mirrorlinkserver.model.Application;
parcelable com.htc.mirrorlinkserver.model.AppRegion;
interface com.htc.mirrorlinkserver.model.VncServerCallback;
interface com.htc.mirrorlinkserver.model.VncCommonApiCallback;
parcelable android.net.Uri;
