/*
 * Checks that CredentialExceptionMapper, built from the controller's companion, works as a
 * two-argument function from a failure type and a message to the matching GetCredentialException
 * subtype.
 */
package credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.playservices.controllers.CredentialProviderBaseController;
import kotlin.jvm.functions.Function2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialExceptionMapperTest {
    @Test
    public void mapperBuildsTheGetCredentialExceptionForEachFailureType() {
        // The mapper is used only through Function2, so the test makes the same invoke calls a
        // Kotlin caller would make.
        Function2<Object, Object, Object> mapper = new CredentialExceptionMapper(CredentialProviderBaseController.Companion);
        Object canceled = mapper.invoke(CredentialProviderBaseController.GET_CANCELED, "closed by the user");
        assertTrue(canceled instanceof GetCredentialCancellationException);
        // The message passed as the second argument must come back unchanged as the exception's
        // error message.
        assertEquals("closed by the user", ((GetCredentialException) canceled).getErrorMessage());
        assertTrue(mapper.invoke(CredentialProviderBaseController.GET_NO_CREDENTIALS, "none") instanceof NoCredentialException);
        // A type string the mapper does not know falls through to the unknown exception instead of
        // failing.
        assertTrue(mapper.invoke("SOMETHING_ELSE", "?") instanceof GetCredentialUnknownException);
    }
}
