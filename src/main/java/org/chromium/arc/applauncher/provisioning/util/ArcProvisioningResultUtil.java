/*
 * Builds the sign-in result and error values and converts GMS sign-in status strings into them.
 * Each factory creates a new object and sets one field on it, so a result holds either a success
 * value or an error, and an error holds one of four kinds. ensureSuccessfulGmsSignIn turns any
 * response other than "Ok" into a SetupFailedException holding the mapped GMS sign-in error.
 * errorToString renders an error according to the kind it holds.
 */
package org.chromium.arc.applauncher.provisioning.util;

import android.util.Log;

import org.chromium.arc.applauncher.provisioning.SetupFailedException;
import org.chromium.arc.mojom.ArcSignInError;
import org.chromium.arc.mojom.ArcSignInResult;

public class ArcProvisioningResultUtil {
  public static ArcSignInResult fromSuccess(int success) {
    final ArcSignInResult result = new ArcSignInResult();
    result.setSuccess(success);
    return result;
  }

  public static ArcSignInResult fromError(ArcSignInError error) {
    final ArcSignInResult result = new ArcSignInResult();
    result.setError(error);
    return result;
  }

  public static ArcSignInError fromGeneralSignInError(int error) {
    final ArcSignInError result = new ArcSignInError();
    result.setGeneralError(error);
    return result;
  }

  public static ArcSignInError fromGmsSignInError(int error) {
    final ArcSignInError result = new ArcSignInError();
    result.setSignInError(error);
    return result;
  }

  public static ArcSignInError fromGmsCheckInError(int error) {
    final ArcSignInError result = new ArcSignInError();
    result.setCheckInError(error);
    return result;
  }

  public static ArcSignInError fromCloudProvisionFlowError(int error) {
    final ArcSignInError result = new ArcSignInError();
    result.setCloudProvisionFlowError(error);
    return result;
  }

  public static void ensureSuccessfulGmsSignIn(String response)
      throws SetupFailedException {
    // The comparison is exact and case-sensitive; any other text, including statuses not listed
    // below, throws.
    if (!"Ok".equals(response)) {
      throw new SetupFailedException(fromGmsSignInErrorStatus(response));
    }
  }

  private static final String TAG = ArcProvisioningResultUtil.class.getSimpleName();

  private static ArcSignInError fromGmsSignInErrorStatus(String gmsSignInErrorStatus) {
    // For example, "ServiceUnavailable" maps to code 2, and "BadRequest" shares code 4 with three
    // other statuses.
    switch (gmsSignInErrorStatus) {
      case "NetworkError":
        return fromGmsSignInError(1);
      case "ServiceUnavailable":
        return fromGmsSignInError(2);
      case "BadAuthentication":
        return fromGmsSignInError(3);
      case "Unknown":
      case "InternalError":
      case "BadRequest":
      case "ServerError":
        return fromGmsSignInError(4);
    }
    // Unlisted statuses are logged as unexpected but still fall back to code 4, so every failing
    // response yields a GMS sign-in error.
    Log.wtf(TAG, "Unexpected sign in response status: " + gmsSignInErrorStatus);
    return fromGmsSignInError(4);
  }

  public static String errorToString(ArcSignInError error) {
    // which() reports which of the four error kinds is set.
    switch (error.which()) {
      case ArcSignInError.Tag.CloudProvisionFlowError:
        return "CloudProvisionFlowError:" + error.getCloudProvisionFlowError();
      case ArcSignInError.Tag.GeneralError:
        return "GeneralSignInError:" + error.getGeneralError();
      case ArcSignInError.Tag.SignInError:
        return "GMSSignInError:" + error.getSignInError();
      case ArcSignInError.Tag.CheckInError:
        return "GMSCheckInError:" + error.getCheckInError();
    }
    // An unknown kind is logged and gives an empty string instead of throwing.
    Log.wtf(TAG, "Unexpected sign in error type: " + error.which());
    return "";
  }
}
