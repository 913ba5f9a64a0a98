package unnamed;

//Key/value pair
public class KeyValue {
/**Key*/
public String key;
/**Value*/
public String value;
/**
 * New key/value
 * @param key
 * @param value
 */
public KeyValue(String key,String value){
	// Serves both as a hidden form field and as a select list option.
	this.key=key;
	this.value=value;
}
}
