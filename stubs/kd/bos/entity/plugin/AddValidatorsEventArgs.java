// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.entity.plugin;

import java.util.*;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private List<AbstractValidator> validators;
    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }
    public List<AbstractValidator> getValidators() { return validators; }
    public void setValidators(List<AbstractValidator> validators) { this.validators = validators; }
    public void addValidator(AbstractValidator validator) { validators.add(validator); }
}
