/*
 * Concrete create-ticket screen that keeps the base class's behavior unchanged.
 */
package ata.helpfish.ui;

public class CreateTicketFragment extends BaseCreateTicketFragment {

    public static CreateTicketFragment newInstance() {
        return new CreateTicketFragment();
    }
}
