/*
 * Holds a string handle and an integer file size, set at construction and exposed only through
 * getters.
 */
package ata.core.models;

public class FileOpenResult {
	
	private String handle;
	private int fileSize;
	
	public FileOpenResult(String handle, int fileSize){
		this.handle = handle;
		this.fileSize = fileSize;
	}
	
	public int getFileSize(){
		return fileSize;
	}
	
	public String getHandle(){
		return handle;
	}
	
}
