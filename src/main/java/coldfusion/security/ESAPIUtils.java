package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;

import java.io.IOException;
import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.ValidationErrorList;
import org.owasp.esapi.Validator;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.errors.ValidationException;

/**
 * An utility class allowing the client to encode, decode and validate a string
 *
 */
public class ESAPIUtils {

	
	public static class EncodingUtilException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

	public static class DecodingUtilException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

	public static class ValidationUtilException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * These are ESAPI's shared instances, obtained once when the class loads.
	 */
	private static Encoder encoder = ESAPI.encoder();
	private static Validator validator =ESAPI.validator();

	public static final String CFCONTAINER_ID_TYPE = "CFContainerID";
	public static final String GOOGLEMAPAPI = "GOOGLEMAPAPI";
	public static final String CFFORMSCRIPTSRC = "CFFORMSCRIPTSRC";

	/**
	 * Decodes an input that was encoded for HTML
	 * 
	 * @return an HTML decoded string
	 */
	public static String decodeForHTML(String inputString) throws EncodingUtilException {
	
		// In every method, null and empty input are returned unchanged rather than rejected.
		if(inputString != null && inputString.length() > 0){
			inputString = encoder.decodeForHTML(inputString);
		}
		return inputString;
	}

    /**
     * Decodes a Base64 string.
     *
     * @param inputString
     *      the input to decode
     * @return
     *      the decoded string
     */

    public static String decodeFromBase64(String inputString) throws EncodingUtilException{
    	if(inputString != null && inputString.length() > 0){
			try
			{
				// Decodes the bytes with the platform default charset.
				inputString = new String(encoder.decodeFromBase64(inputString));
			}
			catch (IOException e)
			{
				CFLogs.ESAPI_LOG.error(e);
				// The cause is only logged. Callers receive an exception that does not carry the
				// original error.
				throw new DecodingUtilException(); 
			}
    	}
    	return inputString;
    }
    
    /**
     * Decodes a string that was encoded so that it could be included in a URL.
     *
     * @param inputString
     * @return the decoded string
     */
    public static String decodeFromURL(String inputString)throws EncodingUtilException {
    	if(inputString != null && inputString.length() > 0){
			try
			{
				inputString = encoder.decodeFromURL(inputString);
			}
			catch (EncodingException e)
			{
				CFLogs.ESAPI_LOG.error(e);
				throw new EncodingUtilException();
			}
    	}
    	return inputString;
    }

	/**
     * Encodes an input string for use within a CSS.
     *
     * @param inputString
     *      the string to encode.
     * @return
     *      the encoded string
     */
    public static String encodeForCSS(String inputString){
		if(inputString != null && inputString.length() > 0){
			// Canonicalizing first stops already-encoded input from being encoded twice: "&lt;"
			// becomes "<" and then "&lt;" again, not "&amp;lt;". Passing false makes mixed or
			// multiple encoding non-fatal.
			inputString = encoder.encodeForCSS(encoder.canonicalize(inputString,false));
		}
		return inputString;
	}

    /**
     * Encodes an input string for use within a distinguished name List.
     *
     * @param inputString
     *      the string to encode
     *
     * @return
     *      the encoded string
     */
    public static String encodeForDN(String inputString){

		if(inputString != null && inputString.length() > 0){
			inputString = encoder.encodeForDN(encoder.canonicalize(inputString,false));
		}
		return inputString;
	}

    /**
     * Encodes an input string for use within normal HTML entity encoding (e.g. between normal HTML tags).
     *
     * @param inputString
     *      the string to encode
     *
     * @return
     *      the encoded string
     */
    public static Object encodeForHTML(Object inputString){
		if(inputString != null){
			// Any object is converted with String.valueOf, so Integer 5 is encoded as "5". A value
			// whose string form is empty is returned as the original object, not as a String.
			String inputStr = String.valueOf(inputString);
			if(inputStr.length() > 0){
				return encoder.encodeForHTML(encoder.canonicalize(inputStr,false));
			}
		}
		return inputString;
	}

    /**
     * Encodes an input string for use within an HTML attribute (e.g. between "" in
     * &lt;element attribute='inputString'&gt;.
     *
     * @param inputString
     *      the string to encode
     *
     * @return
     *      the encoded string
     */
    public static Object encodeForHTMLAttribute(Object inputString) {
		if(inputString != null){
			String inputStr = String.valueOf(inputString);
			if(inputStr.length() > 0){
				return encoder.encodeForHTMLAttribute(encoder.canonicalize(inputStr,false));
			}
		}
		return inputString;
	}

    /**
     * Encodes an input file path for use within an HTML attribute (e.g. between "" in
     * &lt;element attribute='inputString'&gt;.
     * <p>
     * The input is not canonicalized before encoding.
     * </p>
     */
	public static String encodeForHTMLAttributeFilePath(final String inputString){
		if(inputString != null && inputString.length() > 0){
				// The input is not canonicalized, so a literal "%20" or "&amp;" in a file name is
				// kept and encoded as written. Canonicalizing would have turned "a%20b" into "a
				// b".
				return encoder.encodeForHTMLAttribute(inputString);
		}
		return inputString;
	}

	/**
     * Encodes an input file path for use within normal HTML entity encoding (e.g. between normal HTML tags).
     *
     * <p>
     * The input is not canonicalized before encoding.
     * </p>
     */
	public static String encodeForHTMLFilePath(String inputString)throws EncodingUtilException{
		if(inputString != null && inputString.length() > 0){
			inputString = encoder.encodeForHTML(inputString);
		}
		return inputString;
	}

    /**
     * Encode an input string for use within a JavaScript statement (e.g. between '' in
     * &lt;script type='text/javascript"&gt;var x ='someJavaScriptStringVar';&lt;\script&gt;
     *
     * @param inputString
     *      the string to encode
     * @return
     *      the encoded string
     */
	public static String encodeForJavaScript(String inputString){
		if(inputString != null && inputString.length() > 0){
			inputString = encoder.encodeForJavaScript(encoder.canonicalize(inputString,false));
		}
		return inputString;
	}

	/**
     * Encodes an input string for use within a query for the LDAP protocol
     *
     * @param inputString
     *      the string to encode.
     *
     * @return
     *      the encoded string
     */
	public static String encodeForLDAP(String inputString){
		if(inputString != null && inputString.length() > 0){
			inputString = encoder.encodeForLDAP(encoder.canonicalize(inputString,false));
		}
		return inputString;
	}

	/**
     * Encodes an input string for use as a URL.
     *
     * @param inputString
     *       the string to encode.
     * @return
     *      the encoded string.
     */
	public static String encodeForURL(String inputString) throws EncodingUtilException{
		if(inputString != null && inputString.length() > 0){
			try{
				inputString = encoder.encodeForURL(encoder.canonicalize(inputString,false));
			}
			catch (EncodingException e){
				CFLogs.ESAPI_LOG.error(e);
				throw new EncodingUtilException();
			}
		}
		return inputString;
	}

	/**
     * Encodes an input string for use within normal XML entity encoding (e.g. between normal XML tags).
     *
     * @param inputString
     *      the string to encode
     *
     * @return
     *      the encoded string
     */
	public static String encodeForXML(String inputString){
		if(inputString != null && inputString.length() > 0){
			inputString = encoder.encodeForXML(encoder.canonicalize(inputString,false));
		}
		return inputString;
	}

	/**
     * Validates the user input. This function takes 3 parameters. First parameter is the user input itself, second
     * parameter is the type of input like HTTPParameterValue ,FileName etc and third is maxlength of the input.
     * ESAPI validator is used to validate user Input. Validation failure results in exception.
     *
     * @param input
     * @param type
     * @param maxLength maximum length of the input
     *
     * @return
     *      the validated input
     */
    public static String getValidateInput(final String input ,final String type,final int maxLength)
    				throws ValidationUtilException{

    	String validInput;
		// A null input or type always fails validation.
		if(input != null && type != null) {
			ValidationErrorList errors = new ValidationErrorList();
			// The type is passed both as the context name and as the ESAPI validation rule name.
			// Null is not allowed. Failures are collected into the list instead of being thrown
			// one by one.
			validInput = validator.getValidInput(type,input,type, maxLength, false, errors);
			List<ValidationException>  errorList= errors.errors() ;
			// Each collected error is logged, then one generic exception is thrown without
			// details, so callers cannot tell which rule failed.
			if(errorList != null && errorList.size() > 0){
				for(ValidationException validationException : errorList){
					CFLogs.ESAPI_LOG.error(validationException);
				}
				throw new ValidationUtilException();
			}
			return validInput;
		}
		throw new ValidationUtilException();
	}
}
