/**
 * Holds eight independent String values as a plain mutable record, each read through a getter and
 * replaced through a setter with the matching name. No accessor checks, converts or trims its
 * input, so a date of birth, an identifier or a status is kept exactly as given, including null.
 * Fields start as null and stay null until their setter is called, so callers reading a value must
 * handle that case. Nothing ties one field to another, so setting one never changes the others.
 */
public class IprsValues {
       private String StatusCustomerId;
       private String DateofBirth;
       private String StatusLoanAccount;
       private String CustomerId;
       private String CustomerName;
       private String TransactionId;
       private String StatusTransfer;
       private String CustomerTitleCode;
       
       public String getCustomerTitleCode() {
        return CustomerTitleCode;
       }
       
       public void setCustomerTitleCode(String CustomerTitleCode) {
        this.CustomerTitleCode = CustomerTitleCode;
       }
       public String getCustomerName() {
        return CustomerName;
       }
       
       public void setCustomerName(String CustomerName) {
        this.CustomerName = CustomerName;
       }
       public String getDateofBirth() {
        return DateofBirth;
       }
       
       public void setDateofBirth(String DateofBirth) {
        this.DateofBirth = DateofBirth;
       }
       public String getStatusCustomerId() {
        return StatusCustomerId;
       }
       
       public void setStatusCustomerId(String StatusCustomerId) {
        this.StatusCustomerId = StatusCustomerId;
       }
       public String getCustomerId() {
        return CustomerId;
       }
       
       public void setCustomerId(String CustomerId) {
        this.CustomerId = CustomerId;
       }
       public String getStatusLoanAccount() {
        return StatusLoanAccount;
       }
       
       public void setStatusLoanAccount(String StatusLoanAccount) {
        this.StatusLoanAccount = StatusLoanAccount;
       }
       public String getTransactionId() {
        return TransactionId;
       }
       
       public void setTransactionId(String TransactionId) {
        this.TransactionId = TransactionId;
       }
       public String getStatusTransfer() {
        return StatusTransfer;
       }
       
       public void setStatusTransfer(String StatusTransfer) {
        this.StatusTransfer = StatusTransfer;
       }
}
