package dictionary;

/**
 * This class include ID and NAME properties for each record word in a RecordStore.
 * It also include properties and method for getting and setting.
 */ 
public class RecordInfo{
	/**
	 * The fields have no checks. Until a setter runs, the strings stay null and the ID stays 0.
	 */
	private String fieldDescription;
	private int fieldID;
	private String fieldName;
	
	/**
	 * This method use to get field Description
	 * @return String type of Description
	 */
	public String getDescription(){
		return fieldDescription;
	}
	
	/**
	 * This method use to get field ID
	 * @return Int type of ID
	 */
	public int getID(){
		// ResultDict passes this ID as the index when it reads the entry's content from en2vn.dat.
		return fieldID;
	}
	
	/**
	 * This method use to get field Name
	 * @return String type of Name
	 */
	public String getName(){
		return fieldName;
	}
	
	/** This method use to set for field description
	 *  
	 * @param newDescription
	 */
	public void setDescription(String newDescription){
		fieldDescription = newDescription;
	}
	
	/** This method use to set for field ID
	 *  
	 * @param newID
	 */
	public void setID(int newID){
		fieldID = newID;
	}
	
	/** This method use to set for field Name
	 * 
	 * @param newName
	 */
	public void setName(String newName){
		fieldName = newName;
	}
	
}
